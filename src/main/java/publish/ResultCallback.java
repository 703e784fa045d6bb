/*
 * Reports a result as a success flag plus a value and an extra string.
 */
package publish;

public interface ResultCallback {

	void onResult(boolean success, String value, String extra);

}
