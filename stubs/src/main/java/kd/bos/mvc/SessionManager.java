// Stand-in for the Cosmic platform's kd.bos.mvc.SessionManager: only what this product's plug-ins call.
package kd.bos.mvc;

public class SessionManager {}
