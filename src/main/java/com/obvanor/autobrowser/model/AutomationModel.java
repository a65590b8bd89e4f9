/*
 * Table model listing the available automation configurations, one per row, with a single Name
 * column; getConfig lets a caller map a selected row back to its Config object.
 */
package com.obvanor.autobrowser.model;

import com.obvanor.autobrowser.config.Config;
import com.obvanor.autobrowser.config.MixConfig;
import com.obvanor.autobrowser.config.Note4Config;

import java.util.ArrayList;
import java.util.List;

import javax.swing.table.AbstractTableModel;

public class AutomationModel extends AbstractTableModel {
	
	private List<Config> configs = new ArrayList<Config>();
	
	/**
	 * Row order follows insertion: row 0 is the Note4Config, row 1 the MixConfig.
	 */
	public AutomationModel() {
		configs.add(new Note4Config());
		configs.add(new MixConfig());
	}
	
	public Config getConfig(int rowIndex) {
		return configs.get(rowIndex);
	}

	@Override
	public int getRowCount() {
		return configs.size();
	}

	@Override
	public int getColumnCount() {
		return 1;
	}

	@Override
	public Object getValueAt(int rowIndex, int columnIndex) {
		Config config = configs.get(rowIndex);
		if (columnIndex == 0) {
			return config.getName();
		}
		return null;
	}
	
	@Override
	public String getColumnName(int column) {
		if (column == 0) {
			return "Name";
		}
		// Other columns fall back to spreadsheet-style letters from AbstractTableModel.
		return super.getColumnName(column);
	}
}
