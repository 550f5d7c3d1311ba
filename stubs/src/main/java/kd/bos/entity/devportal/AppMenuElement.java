// Stand-in for the Cosmic platform's kd.bos.entity.devportal.AppMenuElement: only what this product's plug-ins call.
package kd.bos.entity.devportal;

public class AppMenuElement {}
