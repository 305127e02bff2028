package app.generator

/** A sequence whose values after the first come from getNextValue. */
class GeneratorSequence(val getNextValue: Any)
