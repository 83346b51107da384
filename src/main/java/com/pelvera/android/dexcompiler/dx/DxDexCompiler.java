/*
 * Turns one compiled JVM class, passed as raw bytes, into a standalone dex image, and merges
 * existing dex files into one. compile parses the bytes with dx, translates the class with the
 * device's API level as the minimum SDK, and serialises a one-class dex. mergeDexFiles loads every
 * varargs file and writes the combined dex to the first argument.
 */
package com.pelvera.android.dexcompiler.dx;

import android.os.Build;

import com.android.dex.Dex;
import com.android.dx.cf.direct.DirectClassFile;
import com.android.dx.cf.direct.StdAttributeFactory;
import com.android.dx.command.dexer.DxContext;
import com.android.dx.dex.DexOptions;
import com.android.dx.dex.cf.CfOptions;
import com.android.dx.dex.cf.CfTranslator;
import com.android.dx.dex.file.ClassDefItem;
import com.android.dx.dex.file.DexFile;
import com.android.dx.merge.CollisionPolicy;
import com.android.dx.merge.DexMerger;
import com.pelvera.interfaces.DexCompiler;

import java.io.File;
import java.io.IOException;

public class DxDexCompiler implements DexCompiler {

	@Override
	public byte[] compile(File application, byte[] moduleBytes, int nWrapperVersion, String relativeName)
			throws IOException {
        DexOptions dexOptions = new DexOptions();
        dexOptions.minSdkVersion = Build.VERSION.SDK_INT;
        
        DexFile outputDex = new DexFile(dexOptions);
        
        // new class
        DirectClassFile cf = new DirectClassFile(moduleBytes, relativeName + ".class", true); 
        cf.setAttributeFactory(StdAttributeFactory.THE_ONE);
        // The returned magic number is discarded; the call makes dx parse the class header now, so
        // malformed bytes fail here rather than during translation.
        cf.getMagic();
        
        CfOptions cfOptions = new CfOptions();
        if(nWrapperVersion >= 0x0A) cfOptions.optimize = true; // Enable optimization only for module versions 10 or higher
        DxContext context = new DxContext();
        
        ClassDefItem clazz = CfTranslator.translate(context, cf, null, cfOptions, dexOptions, outputDex);
        
        outputDex.add(clazz);
        
        return outputDex.toDex(null,false);
	}
    
	@Override
	public void mergeDexFiles(File input, File... outputFiles) throws IOException {
		Dex[] sources = new Dex[outputFiles.length];
		for(int i = 0; i < outputFiles.length; i++) sources[i] = new Dex(outputFiles[i]);
		// CollisionPolicy.FAIL makes the merge throw when two sources define the same type instead
		// of keeping one. The file named input is the destination and the varargs files are the
		// sources.
		Dex result = new DexMerger(sources,CollisionPolicy.FAIL, new DxContext()).merge();
		if(result != null) result.writeTo(input);
		else throw new IOException("Cannot merge dex files");
	}
}
