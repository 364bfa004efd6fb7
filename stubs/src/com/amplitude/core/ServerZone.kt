// Stand-in for the maker's helper library com.amplitude.core: the data residency zones.
package com.amplitude.core

enum class ServerZone {
    US,
    EU,
}
