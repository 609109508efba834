/* Stand-in for the host web framework: an unchecked failure of an operation. */
package net.galbenia.ajax.internal.util;

public class OperationException extends RuntimeException {
    private static final long serialVersionUID = 1L;

    public OperationException(Throwable cause) {
        super(cause);
    }
}
