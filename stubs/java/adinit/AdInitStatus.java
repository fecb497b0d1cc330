// Stand-in for the ads SDK's initialization status.
package adinit;

public class AdInitStatus {
}
