/*
 * Empty package-private final class with no members.
 */
package com.drarovan.web.external.client;

final class CollaborationClient
{
}
