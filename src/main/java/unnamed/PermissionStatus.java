/*
 * Outcome of one permission check, as passed to PermissionAction.handleResult.
 */
package unnamed;

enum PermissionStatus
{
  GRANTED,
  DENIED,
  NOT_FOUND;
}
