/*
 * Empty subclass that takes all its behaviour unchanged from ServiceLWP.
 */
package com.dorsalia.lwp.halloween2;

import com.dorsalia.lwp.ServiceLWP;

public class ServiceLWPEntry extends ServiceLWP{}
