package com.fenmeto.processor.interfaces;

import com.fenmeto.processor.error.RecoverException;
import com.fenmeto.processor.error.SaveException;

import java.util.Date;

/**
 * Defines the method contract for the main abilities of an object that may encounter some form
 * of error, and must be saved and recovered
 * 
 */
public interface IRecoverable {

    /**
     * Saves the current object to a location that allows it to be recreated during recovery
     * 
     * @param location a location the object should be saved to
     * @param launch if true then the saved object will automatically be launched.
     * @throws SaveException if an error occurs saving
     */
    void save(IRecoverableLocation location, boolean launch) throws SaveException;

    /**
     * Recovers an object from the specified location.
     * 
     * @param location a location from where the object should be recovered
     * @throws RecoverException if an error occurs recovering
     */
    void recover(IRecoverableLocation location) throws RecoverException;

    /**
     * Gets the last date and time the object was saved
     * 
     * @return a date indicating when the object was last saved
     * @throws RecoverException if an error occurs fetching the date.
     */
    Date getLastSavedDate() throws RecoverException;

    /**
     * Gets the last date and time the object was recovered
     * 
     * @return a date indicating when the object was last recovered
     * @throws RecoverException if an error occurs fetching the date.
     */
    Date getLastRecoveredDate() throws RecoverException;
}
