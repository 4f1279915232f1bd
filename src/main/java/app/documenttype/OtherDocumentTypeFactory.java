/*
 * Builds the document type description for OTHER documents, with the capture steps FRONT, BACK and
 * FACE.
 */
package app.documenttype;

import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeClass;
import com.gallaza.idenfysdk.core.models.documentTypeData.DocumentTypeEnum;
import com.gallaza.idenfysdk.core.models.documentTypeData.Step;

import kotlin.collections.CollectionsKt;

import org.jetbrains.annotations.NotNull;

public final class OtherDocumentTypeFactory {
    @NotNull
    public final DocumentTypeClass createOtherDocumentType() {
        // Both lists hold the same three step names in the same order, each as its own mutable
        // list, and the last argument is 0.
        return new DocumentTypeClass(DocumentTypeEnum.OTHER, CollectionsKt.mutableListOf(Step.FRONT.toString(), Step.BACK.toString(), Step.FACE.toString()), CollectionsKt.mutableListOf(Step.FRONT.toString(), Step.BACK.toString(), Step.FACE.toString()), 0);
    }
}
