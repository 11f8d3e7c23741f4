/*
 * Asks QueryListener registrations for text. queryText builds a StringResultTask whose run stores
 * input.getText() in result, then returns whatever ResultCollector.collect gives back for that
 * task.
 */
package remote.obmevex.impl;

import nn.pp.loader.ListenerRegistry;
import nn.pp.obmevex.QueryListener;

public final class StringQuery extends ListenerRegistry<QueryListener> {
	
	public final String queryText(){
		final ResultCollector<String> collector = new ResultCollector<String>();
						
		final StringResultTask task = new StringResultTask() {
			@Override
			public final void run() {
				result = input.getText();
			}
		};			
			
		return collector.collect(task);
	}
	
}
