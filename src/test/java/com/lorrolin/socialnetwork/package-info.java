/** Real graphics (pictures are decoded and encoded for real); one sandbox, so the one stub server, for all. */
@GraphicsMode(GraphicsMode.Mode.NATIVE)
package com.lorrolin.socialnetwork;

import org.robolectric.annotation.GraphicsMode;
