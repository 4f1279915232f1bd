package com.gallaza.idenfysdk.core.common.presentation.models

/**
 * The instructions a capture step shows.
 */
enum class InstructionEnum {
    /**
     * The only step in this enum with its own instruction.
     */
    PASSPORT,
    /**
     * Used by steps that show no instruction.
     */
    INSTRUCTION_NOT_NEEDED
}
