/*
 * Describes the compose_multiplatform drawable and exposes it in two ways: as a property on
 * Res.drawable, and as an entry in a collecting map. Both return the same lazily created
 * CommonDrawable0 instance.
 */
@file:OptIn(org.jetbrains.compose.resources.InternalResourceApi::class)

package com.caldato.ir.resources

import org.jetbrains.compose.resources.DrawableResource
import org.jetbrains.compose.resources.InternalResourceApi

@InternalResourceApi
internal fun _collectCommonDrawable0Resources(map: MutableMap<String, DrawableResource>) {
  // The key is the bare name, without the "drawable:" prefix used in the resource id.
  map.put("compose_multiplatform", CommonDrawable0.compose_multiplatform)
}

public val Res.drawable.compose_multiplatform: DrawableResource
  get() = CommonDrawable0.compose_multiplatform

internal fun init_compose_multiplatform(): DrawableResource =
    org.jetbrains.compose.resources.DrawableResource(
  "drawable:compose_multiplatform", setOf(
    org.jetbrains.compose.resources.ResourceItem(setOf(), "composeResources/com.caldato.ir.resources/drawable/compose-multiplatform.xml", -1, -1),
  )
)
