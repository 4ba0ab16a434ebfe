/*
 * Declares an empty listener interface that has no methods to implement.
 */
package mx.com.evvelor.cv.tcmpintents;

public interface MpospinpadListener {

}
