package com.fenmeto.processor.interfaces;

/**
 * Marker for a location an object undergoing recovery is read from, or is
 * about to be saved to
 * 
 */
public interface IRecoverableLocation {
}
