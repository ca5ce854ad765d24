package com.example.meshgolf.model

/** Lifecycle state for a round. */
enum class RoundStatus { ACTIVE, COMPLETED }
