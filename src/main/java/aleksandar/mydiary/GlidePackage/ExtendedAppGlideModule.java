package aleksandar.mydiary.GlidePackage;

import com.bumptech.glide.annotation.GlideModule;
import com.bumptech.glide.module.AppGlideModule;

/**
 * The {@link AppGlideModule} implementation for this application. This class must be in this package to
 * give the generated Glide classes the same package and therefore access to package private
 * constructors, fields and methods.
 */
@GlideModule
public class ExtendedAppGlideModule extends AppGlideModule {}
