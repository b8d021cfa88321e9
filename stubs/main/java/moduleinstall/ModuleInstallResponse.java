/*
 * Stand-in for Play services' ModuleInstallResponse: an install request's outcome, here always done.
 */
package moduleinstall;

public class ModuleInstallResponse {
    ModuleInstallResponse() {}
}
