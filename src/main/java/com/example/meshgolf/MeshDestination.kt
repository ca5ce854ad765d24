/*
 * Enumerates the five top-level screens the app's navigation can show.
 */
package com.example.meshgolf

enum class MeshDestination {
    Play,
    Leaders,
    Mesh,
    History,
    Settings,
}
