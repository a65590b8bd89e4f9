/*
 * Checks how an Input turns typed text into a value according to its kind. Whole and decimal
 * inputs give zero for text that does not parse, including empty text, while string inputs keep
 * the text exactly as typed. It also checks that a config's getInputInt reads a stored number by
 * key and returns the caller's default for an unknown key.
 */
package com.obvanor.autobrowser.config;

import static org.junit.Assert.assertEquals;

import com.obvanor.autobrowser.config.struct.Input;

import java.math.BigDecimal;

import org.junit.Test;

public class InputTest {
	@Test
	public void setStringValueParsesByType() {
		Input number = Input.intInput("n", 1);
		number.setStringValue("42");
		assertEquals(42, number.getValue());
		number.setStringValue("12a");
		assertEquals(0, number.getValue());
		number.setStringValue("");
		assertEquals(0, number.getValue());

		Input decimal = Input.decimalInput("d", BigDecimal.ONE);
		decimal.setStringValue("2.5");
		assertEquals(2.5d, decimal.getValue());
		decimal.setStringValue("x");
		assertEquals(0.0d, decimal.getValue());

		Input text = Input.stringInput("s", "a");
		text.setStringValue("12a");
		assertEquals("12a", text.getValue());
	}

	@Test
	public void getInputIntReadsStoredNumberOrDefault() {
		Note4Config config = new Note4Config();
		// Index 1 is the input keyed qty_max_64gb_silver, as the next assertion shows.
		config.getInputs().get(1).setStringValue("3");
		assertEquals(3, config.getInputInt("qty_max_64gb_silver", 9));
		assertEquals(9, config.getInputInt("no_such_key", 9));
	}
}
