/*
 * Runs one fixed path for a phone variant: logs in, opens the product page, and chooses a storage
 * option, a colour and the last package item by visible text or position. It then waits for the
 * buy button and runs checkout with order set to false. It stops before the pay click, after
 * choosing quantity and address. Each missing element ends the run with false.
 */
package com.obvanor.autobrowser.config;

import com.obvanor.autobrowser.config.struct.Input;
import com.obvanor.autobrowser.domain.Credentials;
import com.obvanor.autobrowser.log.Logger;

import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public class Note4Config extends AbstractConfig {
	private static final String KEY_QTY_MIN = "qty_min_64gb_silver";
	private static final String KEY_QTY_MAX = "qty_max_64gb_silver";
	private static final String KEY_NAME = "64GB/SILVER";
	
	public Note4Config() {
		// With both bounds at 1, checkout always ends with a quantity of 1.
		addInput(KEY_QTY_MIN, Input.intInput("Min Qty " + KEY_NAME, 1));
		addInput(KEY_QTY_MAX, Input.intInput("Max Qty " + KEY_NAME, 1));
	}
	
	@Override
	public String getName() {
		return "XIAOMI Redmi Note 4";
	}
	
	@Override
	public boolean execute(WebDriver driver, Logger logger, Credentials credentials) {
		int qtyMin, qtyMax;
		qtyMin = getInputInt(KEY_QTY_MIN, 1);
		qtyMax = getInputInt(KEY_QTY_MAX, 1);
		
		logger.log(String.format("Starting order of [%d to %d] %s phones", qtyMin, qtyMax, KEY_NAME));
		
		if (!login(driver, logger, credentials)) {
			return false;
		}
		
		browserNavigateTo(driver, logger, "http://item.mi.com/buyphone/note4/");
		
		WebElement storageOptionButton = browserFindElementByText(driver, logger, ".J_stepItem", "高配版 3GB内存+64GB容量");
		if (storageOptionButton == null) {
			logger.fail("Didn't find storage option");
			return false;
		}
		
		browserClick(driver, logger, storageOptionButton);
		
		WebElement colorButton = browserFindElementByText(driver, logger, ".J_stepItem", "银色");
		if (colorButton == null) {
			logger.fail("Didn't find color option");
			return false;
		}
		
		browserClick(driver, logger, colorButton);
		
		WebElement packageItem = browserFindBy(driver, logger, By.cssSelector("li.J_packageItem:last-child"));
		if (packageItem == null) {
			logger.fail("Didn't find package option");
			return false;
		}
		
		browserClick(driver, logger, packageItem);
		
		// Waits up to 10 seconds; a timeout throws out of execute rather than returning false.
		browserWaitForVisibility(driver, logger, By.id("J_proBuyBtn"));
		
		WebElement purchaseButton = browserFindBy(driver, logger, By.id("J_proBuyBtn"));
		if (purchaseButton == null) {
			logger.fail("Didn't find purchase button");
			return false;
		}
		
		// Re-reads the inputs, picking up their values as they stand at this point.
		qtyMin = getInputInt(KEY_QTY_MIN, 1);
		qtyMax = getInputInt(KEY_QTY_MAX, 1);
		
		logger.log(String.format("Adding items to cart: [%d to %d] %s phones", qtyMin, qtyMax, KEY_NAME));
		
		// With order false, checkout stops before the pay click; a true result still logs success.
		if (!checkout(driver, logger, purchaseButton, qtyMin, qtyMax, false)) {
			return false;
		}
		
		logger.succeed("Order succeeded");
		
		return true;
	}
}
