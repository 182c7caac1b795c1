/*
 * STAND-IN for vendor native libraries whose work another stand-in library does (THIDWrapper,
 * EightBitGemm, DeepV817, THIDDeepFeatExtract_int8, DNN_Engine, HardInfo): built only so that
 * System.loadLibrary finds them.
 */
typedef int empty_translation_unit;
