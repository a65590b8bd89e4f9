/*
 * Automates buying one phone variant: logs in, then loads the product page, selects a storage
 * option and the last package item, and waits for the buy button. Until that button appears the
 * page is reloaded in a loop, and a pop-up alert is dismissed on each pass. Once it shows,
 * checkout runs with order set to true, so the pay button is clicked. Quantity bounds come from
 * two integer inputs that start at 10 and 50.
 */
package com.obvanor.autobrowser.config;

import com.obvanor.autobrowser.config.struct.Input;
import com.obvanor.autobrowser.domain.Credentials;
import com.obvanor.autobrowser.log.Logger;
import com.google.common.base.Function;

import org.openqa.selenium.By;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.WebDriverWait;

public class MixConfig extends AbstractConfig {
	private static final String URL = "http://item.mi.com/buyphone/mix/";
	private static final String KEY_QTY_MIN = "qty_min";
	/**
	 * The key is used as written; the constructor and execute share this constant, so they stay in
	 * step.
	 */
	private static final String KEY_QTY_MAX = "qty_max_";
	private static final String KEY_NAME = "6+256GB";
	
	public MixConfig() {
		addInput(KEY_QTY_MIN, Input.intInput("Min Qty " + KEY_NAME, 10));
		addInput(KEY_QTY_MAX, Input.intInput("Max Qty " + KEY_NAME, 50));
	}
	
	@Override
	public String getName() {
		return "XIAOMI Mi MIX";
	}
	
	@Override
	public boolean execute(final WebDriver driver, final Logger logger, Credentials credentials) {	
		int qtyMin, qtyMax;
		// Falls back to 1 only if the input lacks a usable value.
		qtyMin = getInputInt(KEY_QTY_MIN, 1);
		qtyMax = getInputInt(KEY_QTY_MAX, 1);
		
		logger.log(String.format("Starting order of [%d to %d] %s phones", qtyMin, qtyMax, KEY_NAME));
		
		if (!login(driver, logger, credentials)) {
			return false;
		}
		
		// Loops until the buy button is seen, or until the thread is interrupted, in which case
		// the code goes on to wait for the button anyway.
		do {
			browserNavigateTo(driver, logger, URL);
			
			savePage(driver, logger);
			
			WebElement storageOptionButton = browserFindElementByText(driver, logger, ".J_stepItem", "尊享版 6GB内存+256GB容量");
			if (storageOptionButton == null) {
				logger.fail("Didn't find storage option");
				return false;
			}
			
			browserClick(driver, logger, storageOptionButton);
			
			// Optional here: a missing package item is skipped, not treated as a failure.
			WebElement packageItem = browserFindBy(driver, logger, By.cssSelector("li.J_packageItem:last-child"));
			if (packageItem != null) {
				browserClick(driver, logger, packageItem);
			}
			
			// 2 = buy button shown, 1 = sold out or registration only; null keeps the wait polling
			Integer ret = null;
			try {
				// until calls apply repeatedly for up to 10 seconds, until it returns non-null; on
				// timeout ret stays null and the page is reloaded.
				ret = new WebDriverWait(driver, 10).until(new Function<WebDriver, Integer>() {
					@Override
					public Integer apply(WebDriver input) {
						WebElement buyButton = findBy(input, By.id("J_proBuyBtn"));
						if (buyButton != null && buyButton.isDisplayed()) {
							logger.log("Found buy button");
							
							return 2;
						}
						
						WebElement grayButton = findBy(input, By.cssSelector("#J_chooseResult a.btn.btn-gray"));
						if (grayButton != null && grayButton.isDisplayed()) {
							return 1;
						}
						
						WebElement registerButton = findBy(input, By.cssSelector("a.btn.btn-primary.J_openSaleRegisterBtn"));
						if (registerButton != null && registerButton.isDisplayed()) {
							return 1;
						}
						
						return null;
					}
				});
			} catch (TimeoutException e) {
				e.printStackTrace();
			}
			
			// Checked after every pass, so an open pop-up is closed before the next reload or
			// checkout.
			WebElement alertMessage = findBy(driver, By.id("J_miAlertMsg"));
			if (alertMessage != null) {
				WebElement dismissButton = findBy(driver, By.id("J_miAlertConfirm"));
				if (dismissButton != null) {
					dismissButton.click();
					
					logger.log("Dismissing alert message");
				}
			}
			
			// Only 2 ends the loop; 1 (sold out or registration only) and a timeout both retry.
			if (ret != null && ret > 1) {
				break;
			}
		} while (!Thread.currentThread().isInterrupted());
		
		browserWaitForVisibility(driver, logger, By.id("J_proBuyBtn"));
		
		WebElement purchaseButton = browserFindBy(driver, logger, By.id("J_proBuyBtn"));
		if (purchaseButton == null) {
			logger.fail("Didn't find purchase button");
			return false;
		}
		
		if (!checkout(driver, logger, purchaseButton, qtyMin, qtyMax, true)) {
			return false;
		}
		
		logger.succeed("Order succeeded");
		
		return true;
	}
	
	/**
	 * Unlike browserFindBy, this logs nothing and prints no trace, so each polling attempt stays
	 * quiet.
	 */
	private WebElement findBy(WebDriver driver, By by) {
		try {
			return driver.findElement(by);
		} catch (NoSuchElementException e) {
			return null;
		}
	}
}
