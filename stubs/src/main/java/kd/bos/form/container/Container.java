// Stand-in for the Cosmic platform's kd.bos.form.container.Container: only what this product's plug-ins call.
package kd.bos.form.container;

public class Container {}
