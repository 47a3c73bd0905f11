package com.mivorio.dev710560.app830305;

/**
 * Can be canceled and encapsulates a task
 */
public interface CancelableTask extends Cancelable {
    // This interface can be used to imply that an implementing class relates
    // to a task that can be canceled.
}
