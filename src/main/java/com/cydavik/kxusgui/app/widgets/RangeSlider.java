/*
 * Builds a labelled integer input as one row of the parent's five-column GridLayout: caption,
 * spinner, minimum label, scale and maximum label. The spinner and scale share one range and
 * value, and each copies the other's selection when the user changes it. The spinner's selection
 * is the reported value. Outside listeners are wrapped so their events carry this RangeSlider in
 * e.data, and they fire for changes from either control.
 */
package com.cydavik.kxusgui.app.widgets;

import java.util.HashMap;

import com.cydavik.kxusgui.app.layout.UiUtils;

import org.eclipse.swt.SWT;
import org.eclipse.swt.events.SelectionEvent;
import org.eclipse.swt.events.SelectionListener;
import org.eclipse.swt.layout.GridData;
import org.eclipse.swt.layout.GridLayout;
import org.eclipse.swt.widgets.Composite;
import org.eclipse.swt.widgets.Label;
import org.eclipse.swt.widgets.Scale;
import org.eclipse.swt.widgets.Spinner;

public class RangeSlider {
	private final Label captionLabel;
	private final Label minLabel;
	private final Label maxLabel;
	private final Spinner spinner;
	private final Scale slider;
	
	/**
	 * Maps each caller's listener to the wrapper that is registered on both controls.
	 */
	private HashMap<SelectionListener, SelectionListener> listenerMap = new HashMap<SelectionListener, SelectionListener>();
	
	private static GridData createGridData(int minimumWidth) {
		GridData data = UiUtils.createHorizontalGridData(1);
		data.minimumWidth = minimumWidth;
		return data;
	}
	
	public RangeSlider(Composite parent, String label, int min, int max, int value) {
		// Exactly five columns make the five widgets created below fill one row.
		if ((!(parent.getLayout() instanceof GridLayout)) || (((GridLayout)parent.getLayout()).numColumns != 5))
			throw new IllegalArgumentException("Parent must have GridLayout with 5 columns");
		
		// The starting value is clamped into [min, max]; e.g. 150 with range 0..100 becomes 100.
		if (value < min)
			value = min;
		if (value > max)
			value = max;
		
		captionLabel = new Label(parent, SWT.NONE);
		captionLabel.setLayoutData(createGridData(0));
		
		spinner = new Spinner(parent, SWT.BORDER);
		spinner.setLayoutData(createGridData(60));
		
		minLabel = new Label(parent, SWT.RIGHT);
		minLabel.setLayoutData(createGridData(40));
		
		slider = new Scale(parent, SWT.HORIZONTAL);
		slider.setLayoutData(createGridData(200));
		
		maxLabel = new Label(parent, SWT.LEFT);
		maxLabel.setLayoutData(createGridData(40));
		
		captionLabel.setText(label);

        // The range is set before the value, so the value is checked against the new range rather
        // than the controls' default one.
        setRange(min, max);
        setValue(value);
		
        // keep slider and spinner in sync
        slider.addSelectionListener(UiUtils.selectionListener(e -> {
			// SWT does not fire selection events for programmatic setSelection calls, so the two
			// sync listeners do not set off each other.
			spinner.setSelection(slider.getSelection());
			parent.layout(true, true);
		}));
        
        spinner.addSelectionListener(UiUtils.selectionListener(e -> {
        	slider.setSelection(spinner.getSelection());
        	parent.layout(true, true);
        }));
	}	
	
	public final void setRange(int min, int max) {
		// Equal bounds are rejected too; max must be strictly greater than min.
		if (max <= min)
			throw new IllegalArgumentException("Maximum must be greater than minimum");		

		// order the calls so the minimum never exceeds the maximum
		if (slider.getMaximum() < min) {
	        // E.g. going from 0..10 to 20..30 sets max 30 before min 20, while going from 20..30
	        // to 0..10 sets min 0 before max 10; SWT ignores a minimum at or above the current
	        // maximum.
	        slider.setMaximum(max);
	        slider.setMinimum(min);
		} else {
	        slider.setMinimum(min);
	        slider.setMaximum(max);
		}
		// order the calls so the minimum never exceeds the maximum
		if (spinner.getMaximum() < min) {
			// The same ordering is applied to the spinner, checked against the spinner's own
			// current maximum.
			spinner.setMaximum(max);
			spinner.setMinimum(min);
		} else {
			spinner.setMinimum(min);
			spinner.setMaximum(max);
		}
		
		minLabel.setText(Integer.toString(min));
		maxLabel.setText(Integer.toString(max));
	}

	public final void setValue(int value) {
          // Both controls are set directly because the sync listeners only react to user changes.
          spinner.setSelection(value);
          slider.setSelection(value);
	}
	
	public final void setEnabled(boolean state) {
		spinner.setEnabled(state);
		slider.setEnabled(state);
		captionLabel.setEnabled(state);
		minLabel.setEnabled(state);
		maxLabel.setEnabled(state);
	}

	/**
	 * The spinner is read because the sync keeps both controls on the same selection.
	 */
	public final int getValue() {
		return spinner.getSelection();
	}
	
	public final void addSelectionListener(SelectionListener listener) {		
		SelectionListener wrapper = new SelectionListener() {			
			@Override
			public final void widgetSelected(SelectionEvent e) {
				// e.data is replaced with this RangeSlider so one listener shared by several
				// sliders can tell them apart.
				e.data = RangeSlider.this;
				listener.widgetSelected(e);
			}
			
			@Override
			public final void widgetDefaultSelected(SelectionEvent e) {
				e.data = RangeSlider.this;
				listener.widgetDefaultSelected(e);
			}
		};
		
		listenerMap.put(listener, wrapper);
		
		// A user change in either control reaches the listener once. The sync listeners were added
		// earlier, in the constructor, so the other control is already updated when the listener
		// runs.
		spinner.addSelectionListener(wrapper);
		slider.addSelectionListener(wrapper);
	}
}
