/*
 * Stand-in for Play services' OptionalModuleApi (its package as QRCodeMgr_MLKit imports
 * ModuleInstall): an API whose code comes in an optional module.
 */
package moduleinstall;

public interface OptionalModuleApi {
}
