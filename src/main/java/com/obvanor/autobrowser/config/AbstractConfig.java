/*
 * Base for scripted shop flows: it keeps the user-set inputs and offers Selenium helpers that log
 * each action through the given Logger. A subclass registers inputs in its constructor with
 * addInput and reads them with getInputInt. In execute it typically calls login, then navigates
 * and clicks, then calls checkout. Lookups return null instead of throwing when nothing matches,
 * and login and checkout turn such a null into a logged failure and a false result. savePage
 * writes the current page source to the thread's log directory after the main steps.
 */
package com.obvanor.autobrowser.config;

import com.obvanor.autobrowser.config.struct.Input;
import com.obvanor.autobrowser.domain.Credentials;
import com.obvanor.autobrowser.log.Logger;

import java.io.File;
import java.io.IOException;
import java.util.ArrayList;
import java.util.HashMap;
import java.util.List;
import java.util.Map;
import java.util.concurrent.atomic.AtomicInteger;

import org.apache.commons.io.FileUtils;
import org.apache.commons.lang3.StringUtils;
import org.apache.commons.lang3.math.NumberUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.Keys;
import org.openqa.selenium.NoSuchElementException;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;
import org.openqa.selenium.support.ui.ExpectedConditions;
import org.openqa.selenium.support.ui.WebDriverWait;

public abstract class AbstractConfig implements Config {
	/**
	 * Ordered list returned by getInputs; inputMap indexes the same Input objects by key for
	 * getInput.
	 */
	private final List<Input> inputs = new ArrayList<Input>();
	private final Map<String, Input> inputMap = new HashMap<String, Input>();
	
	/**
	 * Per thread, so each run on its own thread can write pages into its own directory; while
	 * unset, savePage only logs a failure.
	 */
	protected final ThreadLocal<File> logPath = new ThreadLocal<>();
	
	/**
	 * Shared by all threads of this instance, so saved file numbers do not repeat within it, even
	 * across runs; it also advances when saving is skipped.
	 */
	protected final AtomicInteger fileCounter = new AtomicInteger();
	
	@Override
	public List<Input> getInputs() {
		return inputs;
	}
	
	@Override
	public void setLogPath(File logPath) {
		this.logPath.set(logPath);
	}
	
	/**
	 * Opens the home page, clicks the login link and fills the form, then treats a visible
	 * user-name element as proof of login. It returns false with a logged failure at the first
	 * missing element; the waits can throw TimeoutException, which is not caught here.
	 */
	protected boolean login(WebDriver driver, Logger logger, Credentials credentials) {
		browserNavigateTo(driver, logger, "http://www.mi.com/index.html");
		
		savePage(driver, logger);
		
		WebElement loginButton = browserFindTextLink(driver, logger, "登录");
		if (loginButton == null) {
			logger.fail(String.format("Login Button %s not found", "登录"));
			
			return false;
		}
		
		// Waits up to 10 seconds for the user-name field, so the form exists before its fields are
		// looked up.
		browserClickAndWaitForVisibility(driver, logger, loginButton, By.cssSelector("input#username.item_account"));
		
		savePage(driver, logger);
		
		logger.log("Searching username/password/button elements...");
		WebElement userField = browserFindBy(driver, logger, By.cssSelector("input#username.item_account"));
		WebElement passField = browserFindBy(driver, logger, By.cssSelector("input#pwd"));
		WebElement formButton = browserFindBy(driver, logger, By.cssSelector("input#login-button"));
		
		if (userField == null || passField == null || formButton == null) {
			logger.fail("Didn't find username/password/button for login");
			
			return false;
		}
	
		logger.log("Submitting login form...");
		userField.sendKeys(credentials.getUsername());
		passField.sendKeys(credentials.getPassword());
		// The wait targets the signed-in user-name element that the next step checks.
		browserClickAndWaitForVisibility(driver, logger, formButton, By.cssSelector("span.user span.name"));
		
		savePage(driver, logger);
		
		WebElement myAccountLink = browserFindBy(driver, logger, By.cssSelector("span.user span.name"));
		if (myAccountLink != null) {
			logger.log("Login seems to be successful");
		} else {
			logger.fail("Login failed");
			
			return false;
		}
		
		return true;
	}
	
	/**
	 * Names files by counter, e.g. 1.html, 2.html; a null page source gives an empty file, and a
	 * write error is printed rather than thrown.
	 */
	protected void savePage(WebDriver driver, Logger logger) {
		String fileName = fileCounter.incrementAndGet() + ".html";
		
		if (logPath.get() == null) {
			logger.fail("Cannot save page source, since log path isn't set");
			return;
		}
		
		String html = driver.getPageSource();
		try {
			FileUtils.writeByteArrayToFile(new File(logPath.get(), fileName), 
					html != null ? html.getBytes("UTF-8") : new byte[0]);
		} catch (IOException e) {
			e.printStackTrace();
		}
	}
	
	/**
	 * Opens the item's quantity page, sets the quantity, goes to checkout and picks the first
	 * shipping address. The pay button is clicked only when order is true. Returns false at the
	 * first missing element.
	 */
	protected boolean checkout(WebDriver driver, Logger logger, WebElement button, int qtyMin, int qtyMax, boolean order) {
		browserClickAndWaitForVisibility(driver, logger, button, By.cssSelector("input.goods-num.J_goodsNum"));
		
		savePage(driver, logger);
		
		WebElement qtyElement = browserFindBy(driver, logger, By.cssSelector("input.goods-num.J_goodsNum"));
		if (qtyElement == null) {
			logger.fail("Didn't find qty input");
			return false;
		}

		// A positive data-buylimit replaces qtyMin, and whenever the attribute is present the
		// result is capped at qtyMax; with no attribute, qtyMin is used unchanged. E.g. with min
		// 10 and max 50: a limit of 5 gives 5, 100 gives 50, an unparsable limit gives 10, and no
		// attribute gives 10.
		int qty = qtyMin;
		
		String buyLimitStr = qtyElement.getAttribute("data-buylimit");
		if (buyLimitStr != null) {
			int buyLimit = NumberUtils.toInt(buyLimitStr, -1);
			if (buyLimit > 0) {
				qty = buyLimit;
			}
			
			if (qty > qtyMax) {
				qty = qtyMax;
			}
		}
		
		// Two backspaces remove up to two characters already in the field before the new number is
		// typed.
		qtyElement.sendKeys(Keys.BACK_SPACE);
		qtyElement.sendKeys(Keys.BACK_SPACE);
		qtyElement.sendKeys(Integer.toString(qty));
		
		WebElement checkoutButton = browserFindBy(driver, logger, By.id("J_goCheckout"));
		if (checkoutButton == null) {
			logger.fail("Didn't find checkout button");
			return false;
		}
		
		browserClickAndWaitForVisibility(driver, logger, checkoutButton, By.id("J_addressList"));
		
		savePage(driver, logger);
		
		// Only the first address item in the list is chosen.
		WebElement addressElement = browserFindBy(driver, logger, By.cssSelector("#J_addressList div.J_addressItem:first-child"));
		if (addressElement == null) {
			logger.fail("Didn't find shipment address");
			return false;
		}
		
		browserClick(driver, logger, addressElement);
		
		WebElement checkoutToPayButton = browserFindBy(driver, logger, By.id("J_checkoutToPay"));
		if (checkoutToPayButton == null) {
			logger.fail("Didn't find checkout to pay button");
			return false;
		}
		
		if (order) {
			checkoutToPayButton.click();
		}
		
		return true;
	}
	
	/**
	 * An input already in the list (by its equals) is skipped and the map is left untouched; an
	 * existing key given a new input is remapped, while the old input stays in the list.
	 */
	protected void addInput(String key, Input input) {
		if (!inputs.contains(input)) {
			inputs.add(input);
			inputMap.put(key, input);
		}
	}
	
	public Object getInput(String key) {
		if (inputMap.containsKey(key)) {
			return inputMap.get(key).getValue();
		}
		
		return null;
	}
	
	/**
	 * Numbers are truncated by intValue and strings are parsed, e.g. "7" gives 7 and "x" gives
	 * def; a missing key, a null value or any other type also gives def.
	 */
	public int getInputInt(String key, int def) {
		Object o = getInput(key);
		if (o == null) {
			return def;
		}
		
		if (o instanceof Number) {
			return ((Number) o).intValue();
		} else if (o instanceof String) {
			return NumberUtils.toInt((String) o, def);
		}
		
		return def;
	}
	
	protected void browserNavigateTo(WebDriver driver, Logger logger, String url) {
		logger.log(String.format("Navigating to %s", url));
		driver.navigate().to(url);
	}
	
	protected WebElement browserFindTextLink(WebDriver driver, Logger logger, String text) {
		try {
			logger.log(String.format("Searching for link with text %s", text));
			return driver.findElement(By.linkText(text));
		} catch (NoSuchElementException e) {
			e.printStackTrace();
			
			return null;
		}
	}
	
	protected void browserClick(WebDriver driver, Logger logger, WebElement element) {
		String text = element.getText();
		if (StringUtils.isBlank(text)) {
			text = "tag:" + element.getTagName();
		}
		logger.log(String.format("Clicking on %s", text));
		element.click();
	}
	
	/**
	 * Labels the log line with the element text, or its tag name when the text is blank. With a
	 * non-null by, it waits up to 10 seconds for all matches to be visible, else throws
	 * TimeoutException.
	 */
	protected void browserClickAndWaitForVisibility(WebDriver driver, Logger logger, WebElement element, By by) {
		String text = element.getText();
		if (StringUtils.isBlank(text)) {
			text = "tag:" + element.getTagName();
		}
		logger.log(String.format("Clicking on %s", text));
		element.click();
		
		if (by != null) {	
			logger.log("Waiting for page to load...");
			
			new WebDriverWait(driver, 10).until(ExpectedConditions.visibilityOfAllElementsLocatedBy(by));
		}
	}
	
	protected void browserWaitForVisibility(WebDriver driver, Logger logger, By by) {
		logger.log(String.format("Waiting for visibility of %s", by.toString()));
		new WebDriverWait(driver, 10).until(ExpectedConditions.visibilityOfAllElementsLocatedBy(by));
	}
	
	/**
	 * Returns the first match, or null when there is none; the exception's stack trace goes to
	 * standard error.
	 */
	protected WebElement browserFindBy(WebDriver driver, Logger logger, By by) {
		try {
			logger.log("Searching for element by selector '" + by.toString() + "'");
			
			return driver.findElement(by);
		} catch (NoSuchElementException e) {
			e.printStackTrace();
			
			return null;
		}
	}
	
	/**
	 * Returns the first element, in document order, whose visible text contains text as a
	 * substring; null when nothing matches the selector or none contains it.
	 */
	public WebElement browserFindElementByText(WebDriver driver, Logger logger, String selector, String text) {
		logger.log(String.format("Searching for element by selector %s and text %s", selector, text));
		
		List<WebElement> elements = driver.findElements(By.cssSelector(selector));
		
		if (elements == null || elements.isEmpty()) {
			return null;
		}
		
		for (WebElement element : elements) {
			System.err.println("Checking link text " + element.getText());
			if (StringUtils.contains(element.getText(), text)) {
				return element;
			}
		}
		
		return null;
	}
	
	/**
	 * Gives a result only when exactly one element matches; zero or several matches log the count
	 * to standard error and give null.
	 */
	public WebElement browserFindElement(WebDriver driver, Logger logger, String selector) {
		logger.log(String.format("Searching for element by selector %s", selector));
		
		List<WebElement> elements = driver.findElements(By.cssSelector(selector));
		
		if (elements.size() != 1) {
			System.err.println(String.format("Found %d elements for selector %s", elements.size(), selector));
		}
		
		return elements.size() == 1 ? elements.get(0) : null;
	}
}
