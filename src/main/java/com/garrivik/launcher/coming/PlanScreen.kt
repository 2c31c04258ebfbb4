/*
 * Enumerates four screens: coming items, clients, notes and business.
 */
package com.garrivik.launcher.coming

enum class PlanScreen {
    COMING,
    CLIENTS,
    NOTES,
    BUSINESS,
}
