package norvora.util.tools.persistence.generator.adapters;

import norvora.util.resources.StringUtil;
import norvora.util.tools.checksum.ChecksumWriter;
import norvora.util.tools.persistence.generator.common.OutputFileWriter;

import java.io.File;
import java.io.FileInputStream;
import java.io.IOException;
import java.io.InputStreamReader;
import java.io.LineNumberReader;
import java.util.Comparator;
import java.util.HashSet;
import java.util.Set;
import java.util.TreeSet;

import org.apache.xerces.parsers.SAXParser;
import org.xml.sax.SAXException;

/**
 * The AdapterGenerator utility generates the source code for all model driven
 * adapters (JAVA code to call the CDJ) based on the model and the entity
 * property file list.
 */
public class AdapterGenerator {

	// _______________________________________________________________________
	// Instance Data

	/**
	 * The list of entities for which to generate adapters.
	 */
	private final Set<String> adaptersRequired = new HashSet<>();

	/**
	 * The model file handle.
	 */
	private File modelFile;

	/**
	 * The list of adapter properties files
	 */
	private String[] adapterFiles;

	/**
	 * The output directory where entity properties files will be generated.
	 */
	private File outputDir;

	/**
	 * Flag used to indicate component code generation mode.
	 */
	private boolean componentCodeGeneration;

	/**
	 * The component based output directory.
	 */
	private File componentOutputDir;

	/**
	 * The project package.
	 */
	private static String stProjectPackage;

	// _______________________________________________________________________
	// Methods

	/**
	 * AdapterGenerator utility entry point
	 *
	 * @param args
	 *            the command line arguments
	 * @throws IOException
	 * @throws SAXException
	 */
	public static void main(String[] args) throws IOException, SAXException {
		// Arguments are positional and all six are required: output dir, component output dir,
		// project package, adapter file list, model file, component-generation flag.
		AdapterGenerator my = new AdapterGenerator();
		my.setOutputDir(new File(args[0]));
		my.setComponentOutputDir(new File(args[1]));
		my.setProjectPackage(args[2]);
		my.setAdapterFiles(args[3]);
		my.setModelFile(new File(args[4]));
		my.setComponentCodeGeneration(Boolean.parseBoolean(args[5]));
		my.generateCode();
	}

	/**
	 * With no adapter files given, nothing is written at all, not even EntityPackages.properties.
	 */
	private void generateCode() throws IOException, SAXException {
		if (adapterFiles == null) {
			return;
		}
		// read each entity name from the properties files
		// store these as uppercase (to ensure we have a case-insensitive match)
		for (String fileName : adapterFiles) {
			// NB - read in UTF-8 not with default locale encoding.
			LineNumberReader reader = new LineNumberReader(
					new InputStreamReader(new FileInputStream(new File(fileName)), "UTF-8"));
			String entityName;
			while ((entityName = reader.readLine()) != null) {
				// Lines are trimmed before the checks, so blank lines and indented "#" lines are
				// skipped too. Repeated names collapse in the set.
				entityName = entityName.trim().toUpperCase();
				if (entityName.length() > 0 && !entityName.startsWith("#")) {
					adaptersRequired.add(entityName);
				}
			}
			reader.close();
		}

		// parse the model as first stage - using a stub content handler - to
		// identify all of the persistent entities defined in the model
		SAXParser saxParser = new SAXParser();
		// The first pass only registers entities. Both loops below and the second pass depend on
		// that registry being complete, so this order must be kept.
		saxParser.setContentHandler(new ModelFirstParseContentHandler());
		saxParser.parse(modelFile.getAbsolutePath());

		// discover any generated structs for the entities found
		for (Entity entity : Entity.entities().values()) {
			entity.addGeneratedStructs();
		}
		// we can now determine a model for each operation in each entity
		for (Entity entity : Entity.entities().values()) {
			entity.analyseParsedOperations();
		}

		// reparse the model - this time using a content handler that will
		// generate the code.
		saxParser.setContentHandler(new ModelSecondParseContentHandler());
		// The same parser is reused; only the content handler changes between passes.
		saxParser.parse(modelFile.getAbsolutePath());

		// write out the generated code files for the required entities
		ChecksumWriter checksumWriter = new ChecksumWriter("AdapterCheckSums.out", componentCodeGeneration,
				outputDir, componentOutputDir);
		// HashSet iteration order is unspecified, so the order in which adapter files are written
		// varies between runs.
		for (String entityName : adaptersRequired) {

			// The lookup key is the uppercased name from the properties file. An unmatched name
			// only produces a warning and is skipped.
			Entity entity = Entity.entities().get(entityName);
			if (entity == null) {
				System.err.println("Warning: Entity '" + entityName
						+ "' was specified in a properties file but could not be found in the model.");
				continue;
			}
			// Example: a code package "a.b" and an entity named "Person" give
			// a/b/impl/PersonAdapter.java, using the platform separator.
			String directoryStructure = entity.codePackage() + ".impl";
			checksumWriter.writeFile(entity.getComponent(),
					directoryStructure.replace('.', File.separatorChar) + File.separatorChar + entity.getName()
							+ "Adapter.java",
					entity.generateAdapterCode());
		}

		// Written after the loop so it covers every adapter file produced in this run.
		checksumWriter.writeCheckSumFile();

		// finally, create a list of entities sorted by name and generate
		// the EntityPackages.properties file. The format is
		// entityName = codePackage
		TreeSet<Entity> sortedEntities = new TreeSet<>(new Comparator<Entity>() {
			@Override
			public int compare(Entity lhs, Entity rhs) {
				return lhs.getName().compareTo(rhs.getName());
			}
		});  // need to use the comparator here.
		// This covers every entity in the model, not only the required ones. Entities whose names
		// compare equal are kept once, since the TreeSet treats 0 as a duplicate.
		sortedEntities.addAll(Entity.entities().values());

		File entityPackagesFile = new File(outputDir + "/norvora/EntityPackages.properties");
		entityPackagesFile.getParentFile().mkdirs(); // create the directory if
														// it is not there

		OutputFileWriter outputFileWriter = new OutputFileWriter(entityPackagesFile);

		outputFileWriter
				.write("# Mapping from each modeled entity to the code package prefix for its generated classes\n");

		// sorted
		for (Entity entity : sortedEntities) {
			entity.writeCodePackageProperty(outputFileWriter);
		}

		outputFileWriter.close();

	}

	// _______________________________________________________________________
	// Command Line Argument Setters

	/**
	 * Sets the model file.
	 *
	 * @param modelFile
	 *            the model file
	 */
	public void setModelFile(File modelFile) {
		this.modelFile = modelFile;
	}

	/**
	 * Sets the general output directory.
	 *
	 * @param outputDir
	 *            the output directory
	 */
	public void setOutputDir(File outputDir) {
		this.outputDir = outputDir;
	}

	/**
	 * Sets the component code generation mode.
	 *
	 * @param componentCodeGeneration
	 *            the flag
	 */
	public void setComponentCodeGeneration(boolean componentCodeGeneration) {
		this.componentCodeGeneration = componentCodeGeneration;
	}

	/**
	 * Sets the component based output directory.
	 *
	 * @param componentOutputDir
	 *            the output directory.
	 */
	public void setComponentOutputDir(File componentOutputDir) {
		this.componentOutputDir = componentOutputDir;
	}

	/**
	 * Sets the project package.
	 *
	 * @param projectPackage
	 */
	public void setProjectPackage(String projectPackage) {
		// The field is static, so the last value set applies to every instance and to
		// getProjectPackage.
		stProjectPackage = projectPackage;
	}

	/**
	 * Sets the list of adapter files
	 *
	 * @param adapterFiles
	 *            the list of files
	 */
	public void setAdapterFiles(String adapterFiles) {
		// A null or empty list leaves adapterFiles null, which makes generateCode return early.
		if (!StringUtil.isNullOrEmpty(adapterFiles)) {
			this.adapterFiles = adapterFiles.split(";");
		}
	}

	/**
	 * Return the project package.
	 *
	 * @return The package.
	 */
	static String getProjectPackage() {
		// Requires setProjectPackage to have been called first. Example: "norvora/core" becomes
		// "norvora.core.", and the trailing dot lets callers append a package directly.
		return stProjectPackage.replace("/", ".") + ".";
	}

}
