package remote.obmevex.impl;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.Listener2;

public final class StringQuery extends ListenerRegistry<Listener2> {
	
	public final String getAllItems(){
		final ResultCollector<String> vc = new ResultCollector<String>();
						
		final StringResultTask task = new StringResultTask() {
			@Override
			public final void run() {
				result = input.getText();
			}
		};			
			
		// Whatever the collector yields is returned unchanged, null included.
		String result = vc.collect(task);
		if (result != null) return result;
						
		return null;		
	}
	
}
