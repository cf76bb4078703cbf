/* Stand-in for the host platform: the arguments of an operation's initialize event. */
package kd.bos.entity.plugin.args;

public class InitOperationArgs {
}
