package app.voice;

import java.util.Iterator;
import java.util.List;
import kotlin.jvm.internal.Intrinsics;
import kotlin.collections.CollectionsKt;

// The downloadable models: speech models and language models.
public abstract class ModelCatalog {
    // Parakeet 0.6B English speech models, Q4_K_M and Q8_0 GGUF.
    public static final List<ModelSpec> parakeetModels = CollectionsKt.listOf(new ModelSpec[]{
            new ModelSpec(
                    "parakeet-en-q4",
                    "Parakeet 0.6B English (Q4_K_M, smaller)",
                    477274496,
                    "handy-computer/parakeet-unified-en-0.6b-gguf",
                    "parakeet-unified-en-0.6b-Q4_K_M.gguf",
                    "a8bf3de2b393bd14ead5a858c3748d5e3b07a20fdeabdd3b498fba4f463fa929"),
            new ModelSpec(
                    "parakeet-en-q8",
                    "Parakeet 0.6B English (Q8_0)",
                    731357568,
                    "handy-computer/parakeet-unified-en-0.6b-gguf",
                    "parakeet-unified-en-0.6b-Q8_0.gguf",
                    "4b50b6dd862bf6e346929aaf4f5eaacec003bfa3f56462d6c874b41ef2f38795")
    });

    // The lighter language model, used as the fallback when no other model can be loaded.
    public static final ModelSpec lighterGemmaModel = new ModelSpec(
            "gemma-3-1b",
            "Gemma 3 1B instruct (QAT Q4_0), the lighter model",
            720425600,
            "ggml-org/gemma-3-1b-it-qat-GGUF",
            "gemma-3-1b-it-qat-Q4_0.gguf",
            "ef60e4e91a738c99ae9976b050657dfe68a4007a0ccca121b55ec0c413dccd58"
    );

    // The language models to choose from; the lighter model is the last entry.
    public static final List<ModelSpec> gemmaModels = CollectionsKt.listOf(new ModelSpec[]{
            new ModelSpec(
                    "gemma-4-e2b",
                    "Gemma 4 E2B instruct (QAT Q4)",
                    2620370976L,
                    "unsloth/gemma-4-E2B-it-qat-GGUF",
                    "gemma-4-E2B-it-qat-UD-Q4_K_XL.gguf",
                    "e531007218dfab990486a5de7676a6932d6ea8dea233d1f698d7c21cf8a16889"),
            lighterGemmaModel
    });

    // Returns the first model in the list with the given id, or null.
    public static ModelSpec findModel(List<ModelSpec> list, String modelId) {
        Intrinsics.checkNotNullParameter(list, "list");
        // Linear scan in list order; if ids repeat, the first match wins.
        Iterator<ModelSpec> it = list.iterator();
        while (true) {
            if (!it.hasNext()) {
                // Null means no entry has that id.
                return null;
            }
            ModelSpec model = it.next();
            // The comparison is called on the stored id, so a null modelId yields null rather than
            // throwing.
            if (model.modelId.equals(modelId)) {
                return model;
            }
        }
    }
}
