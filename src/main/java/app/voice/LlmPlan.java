/*
 * An immutable value describing how one language model is to be loaded: the model, a profile name,
 * context size, micro-batch size, three load flags and a free-text detail. equals, hashCode and
 * toString cover all eight fields, so two plans are equal only when every setting matches.
 */
package app.voice;

import kotlin.jvm.internal.Intrinsics;

public final class LlmPlan {
    public final ModelSpec model;

    public final String profile;
    public final int contextSize;
    public final int microBatch;
    public final boolean quantizedKv;
    public final boolean noRepack;
    public final boolean lazyRows;

    public final String detail;

    public LlmPlan(ModelSpec model, String profile, int contextSize, int microBatch, boolean useQuantizedKv, boolean noRepack, boolean lazyRows, String detail) {
        // Only detail is null-checked here. A null model or profile passes the constructor but
        // makes hashCode throw.
        Intrinsics.checkNotNullParameter(detail, "detail");
        this.model = model;
        this.profile = profile;
        this.contextSize = contextSize;
        this.microBatch = microBatch;
        this.quantizedKv = useQuantizedKv;
        this.noRepack = noRepack;
        this.lazyRows = lazyRows;
        this.detail = detail;
    }

    public final boolean equals(Object obj) {
        if (this == obj) {
            return true;
        }
        if (!(obj instanceof LlmPlan)) {
            return false;
        }
        LlmPlan llmPlan = (LlmPlan) obj;
        if (!Intrinsics.areEqual(this.model, llmPlan.model)) {
            return false;
        }
        if (!Intrinsics.areEqual(this.profile, llmPlan.profile)) {
            return false;
        }
        if (this.contextSize != llmPlan.contextSize) {
            return false;
        }
        if (this.microBatch != llmPlan.microBatch) {
            return false;
        }
        if (this.quantizedKv != llmPlan.quantizedKv) {
            return false;
        }
        if (this.noRepack != llmPlan.noRepack) {
            return false;
        }
        if (this.lazyRows != llmPlan.lazyRows) {
            return false;
        }
        if (!Intrinsics.areEqual(this.detail, llmPlan.detail)) {
            return false;
        }
        return true;
    }

    public final int hashCode() {
        // Each field is folded in order with a multiplier of 31, and int arithmetic wraps on
        // overflow. For example, with a model hash of 1 the value after the profile step is (31 +
        // profile hash) × 31.
        int hashCode = this.model.hashCode();
        int result = hashCode * 31;
        String profile = this.profile;
        int result2 = (result + profile.hashCode()) * 31;
        result = (result2 + Integer.hashCode(this.contextSize)) * 31;
        result2 = (result + Integer.hashCode(this.microBatch)) * 31;
        result = (result2 + Boolean.hashCode(this.quantizedKv)) * 31;
        result2 = (result + Boolean.hashCode(this.noRepack)) * 31;
        result = (result2 + Boolean.hashCode(this.lazyRows)) * 31;
        return result + this.detail.hashCode();
    }

    public final String toString() {
        // The labels ctx, ubatch and kvQ8 stand for contextSize, microBatch and quantizedKv.
        return "LlmPlan(model=" + this.model + ", profile=" + this.profile + ", ctx=" + this.contextSize + ", ubatch=" + this.microBatch + ", kvQ8=" + this.quantizedKv + ", noRepack=" + this.noRepack + ", lazyRows=" + this.lazyRows + ", detail=" + this.detail + ')';
    }
}
