/*
 * Entry point for this module's resources: readBytes and getUri put the module's composeResources
 * folder in front of a relative path. The empty nested objects act as receivers for the per-kind
 * extension properties.
 */
package com.caldato.ir.resources

@OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
public object Res {
  @OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
  public suspend fun readBytes(path: String): ByteArray =
      org.jetbrains.compose.resources.readResourceBytes("composeResources/com.caldato.ir.resources/$path")

  @OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)
  public fun getUri(path: String): String =
      org.jetbrains.compose.resources.getResourceUri("composeResources/com.caldato.ir.resources/$path")

  public object drawable

  public object string

  public object array

  public object plurals

  public object font
}
