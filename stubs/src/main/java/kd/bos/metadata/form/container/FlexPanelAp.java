// Stand-in for the Cosmic platform's kd.bos.metadata.form.container.FlexPanelAp: only what this product's plug-ins call.
package kd.bos.metadata.form.container;

public class FlexPanelAp {}
