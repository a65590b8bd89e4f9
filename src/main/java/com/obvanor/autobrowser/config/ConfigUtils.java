/*
 * Static lookup that returns the first element matching a CSS selector whose visible text contains
 * the given substring, or null when none does; it uses the same logic as AbstractConfig's helper,
 * without logging.
 */
package com.obvanor.autobrowser.config;

import java.util.List;

import org.apache.commons.lang3.StringUtils;
import org.openqa.selenium.By;
import org.openqa.selenium.WebDriver;
import org.openqa.selenium.WebElement;

public final class ConfigUtils {
	public static WebElement findElementByText(WebDriver driver, String selector, String text) {
		List<WebElement> elements = driver.findElements(By.cssSelector(selector));
		
		if (elements == null || elements.isEmpty()) {
			return null;
		}
		
		for (WebElement element : elements) {
			if (StringUtils.contains(element.getText(), text)) {
				return element;
			}
		}
		
		return null;
	}
}
