/*
 * Contract for one scripted shop flow: a display name, editable inputs, a log directory to set
 * before execute, and execute reporting success.
 */
package com.obvanor.autobrowser.config;

import com.obvanor.autobrowser.config.struct.Input;
import com.obvanor.autobrowser.domain.Credentials;
import com.obvanor.autobrowser.log.Logger;

import java.io.File;
import java.util.List;

import org.openqa.selenium.WebDriver;

public interface Config {
	public String getName();
	
	public boolean execute(WebDriver driver, Logger logger, Credentials credentials);
	
	public List<Input> getInputs();
	
	public void setLogPath(File logPath);
}
