/*
 * The verdict; sendRequest parses it from the answer by exact constant name.
 */
package unnamed;

public enum ResultStatus {
    PASSED, FAILED
}
