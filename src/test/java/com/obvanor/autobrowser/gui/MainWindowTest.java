/*
 * Drives a real main window through its Swing components, found by type with a recursive search.
 * It checks that choosing a table row shows that automation's inputs as labelled fields, fills the
 * account list and enables Execute. It also checks that editing a field writes the value into the
 * selected config, and that choosing another row replaces the form.
 */
package com.obvanor.autobrowser.gui;

import static org.junit.Assert.assertEquals;
import static org.junit.Assert.assertFalse;
import static org.junit.Assert.assertTrue;

import com.obvanor.autobrowser.domain.Credentials;
import com.obvanor.autobrowser.model.AutomationModel;

import java.awt.Component;
import java.awt.Container;
import java.awt.EventQueue;
import java.awt.event.KeyEvent;
import java.awt.event.KeyListener;
import java.util.ArrayList;
import java.util.List;

import javax.swing.JButton;
import javax.swing.JComboBox;
import javax.swing.JLabel;
import javax.swing.JTable;
import javax.swing.JTextField;

import org.junit.Test;

/**
 * Drives a real MainWindow; needs an X display (xvfb-run).
 */
public class MainWindowTest {
	private MainWindow window;

	@Test
	public void selectingARowBuildsItsFormAndEnablesExecute() throws Exception {
		EventQueue.invokeAndWait(() -> window = new MainWindow());
		// All checks run inside one event-thread task, so component state is read and changed on
		// the thread Swing expects.
		EventQueue.invokeAndWait(() -> {
			JTable table = find(window, JTable.class).get(0);
			JButton execute = find(window, JButton.class).stream()
					.filter(b -> "Execute".equals(b.getText())).findFirst().get();
			assertFalse(execute.isEnabled());

			table.setRowSelectionInterval(0, 0);
			assertTrue(execute.isEnabled());
			assertTrue(labels().contains("Min Qty 64GB/SILVER"));
			assertTrue(labels().contains("Max Qty 64GB/SILVER"));
			assertTrue(labels().contains("Number"));
			List<JTextField> fields = find(window, JTextField.class);
			assertEquals(2, fields.size());
			assertEquals("1", fields.get(0).getText());

			JComboBox<?> accounts = find(window, JComboBox.class).get(0);
			assertEquals(4, accounts.getItemCount());
			assertEquals("10000000001", ((Credentials) accounts.getSelectedItem()).getUsername());

			JTextField max = fields.get(1);
			// The surrounding spaces check that padded text still gives 7. setText fires no key
			// events, so the test builds a key release and calls each key listener itself.
			max.setText(" 7 ");
			KeyEvent release = new KeyEvent(max, KeyEvent.KEY_RELEASED, 0, 0, KeyEvent.VK_7, '7');
			for (KeyListener listener : max.getKeyListeners()) {
				listener.keyReleased(release);
			}
			AutomationModel model = (AutomationModel) table.getModel();
			assertEquals(7, model.getConfig(0).getInputs().get(1).getValue());

			// Selecting the second row must replace the form, so its fields now hold that config's
			// defaults and the first row's labels are gone.
			table.setRowSelectionInterval(1, 1);
			fields = find(window, JTextField.class);
			assertEquals("10", fields.get(0).getText());
			assertEquals("50", fields.get(1).getText());
			assertFalse(labels().contains("Min Qty 64GB/SILVER"));
			window.dispose();
		});
	}

	private List<String> labels() {
		List<String> texts = new ArrayList<>();
		for (JLabel label : find(window, JLabel.class)) {
			texts.add(label.getText());
		}
		return texts;
	}

	/**
	 * Searches depth first, adding a parent before its children, so results follow component
	 * order, which the fixed indexes into the field list rely on. It also looks inside composite
	 * components such as combo boxes.
	 */
	private static <T> List<T> find(Container root, Class<T> type) {
		List<T> found = new ArrayList<>();
		for (Component child : root.getComponents()) {
			if (type.isInstance(child)) {
				found.add(type.cast(child));
			}
			if (child instanceof Container) {
				found.addAll(find((Container) child, type));
			}
		}
		return found;
	}
}
