// Stand-in for the Cosmic platform's kd.bos.form.control.Button: a button; its clicks go through Control.fireClick.
package kd.bos.form.control;

public class Button extends Control {
}
