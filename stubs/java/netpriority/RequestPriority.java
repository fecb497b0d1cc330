// Stand-in for the outside networking library's request priority.
package netpriority;

public enum RequestPriority {
    LOW, HIGH
}
