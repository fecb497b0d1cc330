// Stand-in for the outside networking library's request priority.
package com.androidnetworking.common;

public enum Priority {
    /**
     * Only LOW and HIGH exist here; the library also has MEDIUM and IMMEDIATE.
     */
    LOW, HIGH
}
