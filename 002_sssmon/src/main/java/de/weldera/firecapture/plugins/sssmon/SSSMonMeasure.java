/*
 * Holds one seeing and input reading with a validity flag; clone gives a field-by-field copy, and
 * changedNotification alerts registered observers.
 */
package de.weldera.firecapture.plugins.sssmon;

import java.util.Observable;

public class SSSMonMeasure extends Observable implements Cloneable {

	private double valSeeing;
	private double valInput;
	private boolean valid = false;
	
	SSSMonMeasure(){
		
	}

	public boolean isValid() {
		return valid;
	}
	
	public void setValid(boolean valid) {
		this.valid = valid;
	}
/**
 * @return the valSeeing
 */
public double getValSeeing() {
	return valSeeing;
}
/**
 * @param valSeeing the valSeeing to set
 */
public void setValSeeing(double valSeeing) {
	this.valSeeing = valSeeing;
}
/**
 * @return the valInput
 */
public double getValInput() {
	return valInput;
}
/**
 * @param valInput the valInput to set
 */
public void setValInput(double valInput) {
	this.valInput = valInput;
}

@Override
public SSSMonMeasure clone() {
	try {
		return (SSSMonMeasure) super.clone();
	} catch (CloneNotSupportedException exc) {
		// Not reachable, since the class implements Cloneable.
		throw new InternalError();
	}
}

public void changedNotification(){
	// notifyObservers does nothing unless the changed flag is set first, and it clears the flag
	// afterwards.
	setChanged();
	notifyObservers();
}
}
