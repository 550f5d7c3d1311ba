// Stand-in for the Cosmic platform's kd.bos.servicehelper.user.UserServiceHelper: only what this product's plug-ins call.
package kd.bos.servicehelper.user;

public class UserServiceHelper {}
