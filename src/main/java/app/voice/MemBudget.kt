package app.voice

/** Measured memory of one model: resident weights and KV/compute, in bytes. */
class MemBudget(val weights: Long, val kvCompute: Long)
