// Stand-in for the Cosmic platform's kd.bos.form.events.HyperLinkClickArgs: only what this product's plug-ins call.
package kd.bos.form.events;

public class HyperLinkClickArgs {}
