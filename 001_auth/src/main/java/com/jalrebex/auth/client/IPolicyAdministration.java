/*
 * Adds no members to IWebApi; AuthServiceClient.policyAdministration() returns this type.
 */
package com.jalrebex.auth.client;

@Deprecated
public interface IPolicyAdministration extends IWebApi {}
