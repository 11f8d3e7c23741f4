/*
 * Holds one instance of each dispatcher in public fields, so code that is given a hub can reach
 * all of them through one object. Every field is created with the hub and is not final. Field
 * names do not always match their types: stateDispatcher holds a ViewCommands, viewDispatcher a
 * RenderCommands and queryDispatcher a StringQuery.
 */
package remote.obmevex.impl;

import nn.pp.loader.EventRegistry;

public final class DispatcherHub {

	public ScreenDispatcher screenDispatcher = new ScreenDispatcher();
	public ProfileDispatcher profileDispatcher = new ProfileDispatcher();
	public EventRegistry eventDispatcher = new EventRegistry();
	public ServiceDispatcher serviceDispatcher = new ServiceDispatcher();
	public ViewCommands stateDispatcher = new ViewCommands();
	public SettingsDispatcher settingsDispatcher = new SettingsDispatcher();
	public CoreDispatcher coreDispatcher = new CoreDispatcher();
	public NodeDispatcher nodeDispatcher = new NodeDispatcher();
	public RenderCommands viewDispatcher = new RenderCommands();
	public ObjectDispatcher objectDispatcher = new ObjectDispatcher();
	public VersionDispatcher versionDispatcher = new VersionDispatcher();
	public StringQuery queryDispatcher = new StringQuery();
	
}
