/*
 * Runs Note4Config and MixConfig end to end in headless Chrome against a local shop server, then
 * checks the shop's cart and orders and the logged messages. The execute helper starts the shop
 * with one account, points Chrome's proxy at it, gathers every log batch into items and gives the
 * config a temporary log folder. After each test, stop quits the browser and shuts down the shop.
 */
package com.obvanor.autobrowser.config;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertNull;
import static org.junit.Assert.assertTrue;
import static org.junit.Assert.fail;

import com.obvanor.autobrowser.domain.Credentials;
import com.obvanor.autobrowser.log.Logger;
import com.obvanor.autobrowser.log.LoggerItem;

import java.awt.EventQueue;
import java.io.File;
import java.util.ArrayList;
import java.util.Arrays;
import java.util.List;

import org.junit.After;
import org.junit.Rule;
import org.junit.Test;
import org.junit.rules.TemporaryFolder;
import org.openqa.selenium.TimeoutException;
import org.openqa.selenium.chrome.ChromeDriver;
import org.openqa.selenium.chrome.ChromeOptions;

import stubs.ShopStub;

/**
 * Runs each automation's execute in headless Chromium against the stand-in shop in stubs/.
 */
public class ShopJobsTest {
	private static final String PASSWORD = "PASSWORD_PLACEHOLDER";

	@Rule
	public TemporaryFolder logPath = new TemporaryFolder();

	private ShopStub shop;
	private ChromeDriver driver;
	private final List<LoggerItem> items = new ArrayList<>();
	private final Logger logger = new Logger();

	/**
	 * Builds a new shop and browser on each call, so a test calls it only once. saleOpensIn delays
	 * the flash sale by that many seconds, and username is the login tried against the single
	 * account 10000000001.
	 */
	private boolean execute(AbstractConfig config, int saleOpensIn, String username) throws Exception {
		shop = ShopStub.start(0, saleOpensIn, "10000000001:" + PASSWORD);
		ChromeOptions options = new ChromeOptions();
		// The proxy flag sends requests for every host to the local shop, so any page the config
		// opens is served by it.
		options.addArguments("--headless", "--no-sandbox", "--proxy-server=http://127.0.0.1:" + shop.port());
		driver = new ChromeDriver(options);
		logger.addListener(items::addAll);
		config.setLogPath(logPath.getRoot());
		try {
			return config.execute(driver, logger, new Credentials(username, PASSWORD));
		} finally {
			// Logger delivers batches to listeners on the event thread. This empty task returns
			// only after the deliveries queued before it have run, so items is complete when the
			// assertions start.
			EventQueue.invokeAndWait(() -> { });
		}
	}

	@After
	public void stop() {
		if (driver != null) {
			driver.quit();
		}
		shop.stop();
	}

	@Test
	public void note4FillsTheCartWithoutOrdering() throws Exception {
		assertTrue(execute(new Note4Config(), 0, "10000000001"));

		LoggerItem last = items.get(items.size() - 1);
		assertEquals("Order succeeded", last.getMessage());
		assertEquals(LoggerItem.Type.SUCCESS, last.getType());
		ShopStub.Cart cart = shop.cart("10000000001");
		assertEquals("note4", cart.product);
		assertEquals(Arrays.asList("高配版 3GB内存+64GB容量", "银色", "套装 + 保护壳"), cart.options);
		assertEquals(1, cart.quantity);
		assertTrue(shop.orders().isEmpty());
		assertTrue(new File(logPath.getRoot(), "1.html").isFile());
		assertTrue(new File(logPath.getRoot(), "5.html").isFile());
	}

	@Test
	public void mixWaitsForTheSaleThenOrdersTheBuyLimit() throws Exception {
		assertTrue(execute(new MixConfig(), 4, "10000000001"));

		assertTrue(items.stream().anyMatch(item -> item.getMessage().equals("Dismissing alert message")));
		assertEquals(1, shop.orders().size());
		ShopStub.Order order = shop.orders().get(0);
		assertEquals("mix", order.product);
		assertEquals("尊享版 6GB内存+256GB容量", order.options.get(0));
		// The shop caps MIX at 5 per order, so a quantity of 5 shows that the config raised the
		// quantity to the cap.
		assertEquals(5, order.quantity);
		assertEquals("Home, 1 Example Street", order.address);
	}

	@Test
	public void refusedAccountCartsNothing() throws Exception {
		try {
			// 20000002 is not a registered account, so the shop keeps showing its login form and
			// execute ends in a Selenium TimeoutException, which this test expects.
			execute(new Note4Config(), 0, "20000002");
			fail("login was not refused");
		} catch (TimeoutException expected) {
			assertNull(shop.cart("20000002"));
			assertTrue(shop.orders().isEmpty());
		}
	}
}
