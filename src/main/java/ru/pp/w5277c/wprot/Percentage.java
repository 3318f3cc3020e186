/*
 * Holds a percentage as an amount/total pair of floats and computes the percentage once, at
 * construction, as amount*100/total. The Number accessors return that computed value, cast to the
 * requested type, while the getters and toString expose the raw pair.
 */
package ru.pp.w5277c.wprot;

/**
 * Хранение процента как соотношения.
 */

public class Percentage extends Number {

public static final int SIZE=64;
public static final int BYTES=8;

private float amount;
private float total;
private float value;

public Percentage(float l_amount, float l_total) {
	amount=l_amount;
	total=l_total;
	// A zero total leaves value at its default 0 instead of dividing by zero.
	if(0!=l_total) {
		value=(l_amount*100)/l_total;
		}
	}

@Override
public int intValue() {
	return (int)value;
	}

@Override
public long longValue() {
	return (long)value;
	}

@Override
public float floatValue() {
	return value;
	}

@Override
public double doubleValue() {
	return value;
	}

public float getAmount() {
	
	return amount;
	}

public float getTotal() {
	
	return total;
	}

public static Percentage parsePercentage(String l_str) throws NumberFormatException {
	// Commas become dots, so "1,5/3" parses as amount 1.5 over total 3, giving value 50.
	String[] parts=l_str.replaceAll(",", "\\.").split("/");
	if(2!=parts.length || parts[0].trim().isEmpty() || parts[1].isEmpty()) {
		throw new NumberFormatException("Invalid "+l_str+", expected float/float");
		}
	return new Percentage(Float.parseFloat(parts[0]),Float.parseFloat(parts[1]));
	}

@Override
public String toString() {
	return amount+"/"+total;
	}

}
