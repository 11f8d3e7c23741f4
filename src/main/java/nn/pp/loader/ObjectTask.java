/*
 * ValueTask bound to Listener2, the task type that EventRegistry dispatches.
 */
package nn.pp.loader;

abstract class ObjectTask extends ValueTask<nn.pp.text.Listener2> {
}
