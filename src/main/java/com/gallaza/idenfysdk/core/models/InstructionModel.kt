package com.gallaza.idenfysdk.core.models

/**
 * One page of the instruction sheet.
 */
data class InstructionModel(
    val instructionTitle: String,
    val instructionText: String
)
