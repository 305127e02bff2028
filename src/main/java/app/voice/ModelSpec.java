/*
 * An immutable description of one downloadable model file: id, display name, byte size,
 * repository, file name and SHA-256 digest. It is compared and hashed on all six fields, while
 * ModelCatalog.findModel matches on modelId alone.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;

public final class ModelSpec {
    public final String modelId;
    public final String displayName;
    public final long sizeBytes;
    public final String repo;
    public final String fileName;
    public final String sha256;

    public ModelSpec(String modelId, String displayName, long sizeBytes, String repo, String fileName, String sha256) {
        // No field is null-checked. equals handles nulls through Intrinsics.areEqual, but hashCode
        // dereferences every string and throws on a null.
        this.modelId = modelId;
        this.displayName = displayName;
        this.sizeBytes = sizeBytes;
        this.repo = repo;
        this.fileName = fileName;
        this.sha256 = sha256;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof ModelSpec)) {
            return false;
        }
        ModelSpec modelSpec = (ModelSpec) obj;
        if (!Intrinsics.areEqual(this.modelId, modelSpec.modelId)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.displayName, modelSpec.displayName)) {
            return false;
        }
        if (this.sizeBytes != modelSpec.sizeBytes) {
            return false;
        }
        if (!Intrinsics.areEqual(this.repo, modelSpec.repo)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.fileName, modelSpec.fileName)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.sha256, modelSpec.sha256)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        String id = this.modelId;
        int result = id.hashCode();
        int result2 = result * 31;
        String name = this.displayName;
        int result3 = (result2 + name.hashCode()) * 31;
        // Long.hashCode folds the 64-bit size into an int by XOR of its two halves. A size such as
        // 477274496 fits in the low half and hashes to itself.
        result2 = (result3 + Long.hashCode(this.sizeBytes)) * 31;
        result3 = (result2 + this.repo.hashCode()) * 31;
        result2 = (result3 + this.fileName.hashCode()) * 31;
        result = result2 + this.sha256.hashCode();
        return result;
    }

    public final String toString() {
        return "Model(id=" + this.modelId + ", name=" + this.displayName + ", size=" + this.sizeBytes + ", repo=" + this.repo + ", file=" + this.fileName + ", sha256=" + this.sha256 + ')';
    }
}
