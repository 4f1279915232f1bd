/*
 * Holds the instruction that the current capture step needs and publishes its pages through
 * LiveData. Callers set the instruction before calling loadInstructions, because the load reads
 * the field at the moment it is called. Only the passport instruction yields pages, built in pairs
 * from two string arrays.
 */
package app.instructions.viewmodel;

import android.content.Context;
import android.content.res.Resources;

import androidx.lifecycle.LiveData;
import androidx.lifecycle.MutableLiveData;
import androidx.lifecycle.ViewModel;

import com.gallaza.idenfysdk.core.common.presentation.models.InstructionEnum;
import com.gallaza.idenfysdk.core.models.InstructionModel;
import com.gallazaSdk.R;

import java.util.ArrayList;
import java.util.List;

/**
 * The instructions of the current capture step, shared by the camera screens and their
 * instruction sheet.
 */
public class InstructionViewModel extends ViewModel {
    /**
     * The field starts as not needed, so loading before any instruction is set publishes an empty
     * list.
     */
    private InstructionEnum instructionEnum = InstructionEnum.INSTRUCTION_NOT_NEEDED;
    private final MutableLiveData<List<InstructionModel>> instructionsLiveData = new MutableLiveData<>();

    public InstructionEnum getInstructionEnum() {
        return instructionEnum;
    }

    public void setInstructionEnum(InstructionEnum instructionEnum) {
        this.instructionEnum = instructionEnum;
    }

    public void setInstruction(InstructionEnum instructionEnum) {
        setInstructionEnum(instructionEnum);
    }

    public LiveData<List<InstructionModel>> getInstructionsLiveData() {
        return instructionsLiveData;
    }

    /**
     * Publishes the pages of the current instruction; a step without instructions gets none.
     */
    public void loadInstructions(Context context) {
        List<InstructionModel> instructions = new ArrayList<>();
        if (instructionEnum == InstructionEnum.PASSPORT) {
            Resources resources = context.getResources();
            String[] titles = resources.getStringArray(R.array.gallaza_instructions_passport_titles);
            String[] texts = resources.getStringArray(R.array.gallaza_instructions_passport_texts);
            // The titles array drives the loop, so the texts array needs at least as many entries,
            // or indexing throws.
            for (int i = 0; i < titles.length; i++) {
                instructions.add(new InstructionModel(titles[i], texts[i]));
            }
        }
        // An empty list is still published, so observers learn that the step has no instructions;
        // setValue requires the main thread.
        instructionsLiveData.setValue(instructions);
    }
}
