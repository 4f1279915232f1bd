/*
 * Turns a presigned upload model into an ordered map of plain-text multipart form parts.
 */
package app.upload;

import com.gallaza.idenfysdk.core.networking.models.requestBodies.PresignedUrlModel;

import java.util.LinkedHashMap;

import okhttp3.MediaType;
import okhttp3.RequestBody;

import org.jetbrains.annotations.Nullable;

public final class PresignedFormBuilder {
    @Nullable
    public final LinkedHashMap<String, RequestBody> buildPresignedForm(@Nullable PresignedUrlModel model) {
        // A null model yields null, not an empty map, so callers must check the result.
        if (model != null) {
            // LinkedHashMap keeps the insertion order, so Content-Type comes first and the key,
            // access key id, signature and policy follow.
            LinkedHashMap<String, RequestBody> result = new LinkedHashMap<>();
            // The value of this part is always image/png, and every part's own media type is
            // text/plain.
            result.put("Content-Type", RequestBody.create(MediaType.parse("text/plain"), "image/png"));
            result.put("key", RequestBody.create(MediaType.parse("text/plain"), model.getFields().getKey()));
            result.put("AWSAccessKeyId", RequestBody.create(MediaType.parse("text/plain"), model.getFields().getAWSAccessKeyId()));
            result.put("signature", RequestBody.create(MediaType.parse("text/plain"), model.getFields().getSignature()));
            result.put("policy", RequestBody.create(MediaType.parse("text/plain"), model.getFields().getPolicy()));
            return result;
        }
        return null;
    }
}
