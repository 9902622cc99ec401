/*
 * Command-line tool that loads an OWL ontology from a file, checks its consistency with the HermiT
 * reasoner and, when it is inconsistent, computes sets of axioms that together cause the
 * inconsistency. Options are read with argparse4j, then control runs straight through main: load,
 * consistency check, explanation search, printing. Each explanation is printed as a header
 * followed by its axioms, to standard output or to the file named by -o. Parse, load and
 * output-file errors end the program with status 1, and a consistent ontology ends it with status
 * 0.
 */
package app;

import java.io.File;
import java.io.FileNotFoundException;
import java.io.PrintStream;
import java.util.Set;

import net.sourceforge.argparse4j.ArgumentParsers;
import net.sourceforge.argparse4j.inf.ArgumentParser;
import net.sourceforge.argparse4j.inf.ArgumentParserException;

import org.semanticweb.HermiT.ReasonerFactory;
import org.semanticweb.owl.explanation.api.Explanation;
import org.semanticweb.owl.explanation.api.ExplanationGenerator;
import org.semanticweb.owl.explanation.api.ExplanationGeneratorFactory;
import org.semanticweb.owl.explanation.impl.blackbox.checker.InconsistentOntologyExplanationGeneratorFactory;
import org.semanticweb.owlapi.apibinding.OWLManager;
import org.semanticweb.owlapi.model.OWLAxiom;
import org.semanticweb.owlapi.model.OWLOntology;
import org.semanticweb.owlapi.model.OWLOntologyCreationException;
import org.semanticweb.owlapi.model.OWLOntologyManager;
import org.semanticweb.owlapi.reasoner.OWLReasoner;
import org.semanticweb.owlapi.reasoner.OWLReasonerFactory;

public class App {
    public static void main(String[] args) {
        ArgumentParser parser = ArgumentParsers.newFor("OWL Explanation").build()
            .defaultHelp(true)
            .description("A tool for computing explanations for inconsistent OWL ontologies.");

        parser.addArgument("-i", "--input")
            .required(true)
            .help("The input OWL ontology file.");

        parser.addArgument("-o", "--output")
            .required(false)
            .help("The output file where explanations will be written.");

        parser.addArgument("-n", "--numExplanations")
            .required(false)
            .type(Integer.class)
            .help("The maximum number of explanations to compute.");

        // The help text names a default, but none is set on the argument; the 10000 comes from the
        // initial value of timeout below.
        parser.addArgument("-t", "--timeout")
            .required(false)
            .type(Long.class)
            .help("The duration before timeout (default: 10000)");

        String inputFile = null;
        try {
            // The same args are parsed again in each later block, so a parse error always ends the
            // program here, and the later catch blocks only repeat this handling.
            inputFile = parser.parseArgs(args).getString("input");
        } catch (ArgumentParserException e) {
            // handleError prints the parser's error message and usage to standard error before the
            // exit.
            parser.handleError(e);
            System.exit(1);
        }

        boolean outputToFile = false;
        String outputFile = null;
        try { 
            outputFile = parser.parseArgs(args).getString("output");
            if (outputFile != null) {
                outputToFile = true;
            }
        } catch (ArgumentParserException e) {
            parser.handleError(e);
            System.exit(1);
        }

        boolean numExplanationsSpecified = false;
        // Zero is only a placeholder; when -n is absent the limit of 5 is applied just before the
        // search.
        int numExplanations = 0;
        try {
            Integer numExpl = parser.parseArgs(args).getInt("numExplanations");
            if (numExpl != null) {
                numExplanations = numExpl;
                numExplanationsSpecified = true;
            }
        } catch (ArgumentParserException e) {
            parser.handleError(e);
            System.exit(1);
        }

        long timeout = 10000L;
        try {
            Long timeoutArg = parser.parseArgs(args).getLong("timeout");
            if (timeoutArg != null) {
                timeout = timeoutArg;
            }
        } catch (ArgumentParserException e) {
            parser.handleError(e);
            System.exit(1);
        }

        OWLOntologyManager manager = OWLManager.createOWLOntologyManager();
        OWLOntology ontology = null;
        try {
            // inputFile is non-null here, because -i is required and a failed parse has already
            // exited.
            ontology = manager.loadOntologyFromOntologyDocument(new File(inputFile));
        } catch (OWLOntologyCreationException e) {
            System.err.println("Error loading ontology: " + e.getMessage());
            System.exit(1);
        }

        OWLReasonerFactory reasonerFactory = new ReasonerFactory();
        OWLReasoner reasoner = reasonerFactory.createReasoner(ontology);
        if (reasoner.isConsistent()) {
            System.out.println("Ontology is consistent. Script ends here.");
            // Exiting here means no explanation search runs and no output file is created or
            // truncated.
            System.exit(0);
        }

        // The generator uses the same HermiT factory for its own reasoning checks, bounded by the
        // timeout value.
        ExplanationGeneratorFactory<OWLAxiom> genFac = new InconsistentOntologyExplanationGeneratorFactory(reasonerFactory, timeout);
        ExplanationGenerator<OWLAxiom> gen = genFac.createExplanationGenerator(ontology);
        // Thing SubClassOf Nothing stands for the inconsistency to be explained
        OWLAxiom entailment = manager.getOWLDataFactory().
            getOWLSubClassOfAxiom(manager.getOWLDataFactory().getOWLThing(), manager.getOWLDataFactory().getOWLNothing());

        if (!numExplanationsSpecified) {
            numExplanations = 5;
        }

        // The search returns at most numExplanations explanations, as a set, so their printing
        // order follows that set's iteration order.
        Set<Explanation<OWLAxiom>> expl = gen.getExplanations(entailment, numExplanations);
        // With -o given, the explanations go to that file instead of standard output.
        PrintStream out = System.out;
        if (outputToFile) {
            try {
                // Opening the PrintStream creates the named file or truncates an existing one.
                out = new PrintStream(outputFile);
            } catch (FileNotFoundException e) {
                System.err.println("Error opening output file: " + e.getMessage());
                System.exit(1);
            }
        }
        for (Explanation<OWLAxiom> e : expl) {
            out.println("Explanation:");
            for (OWLAxiom ax : e.getAxioms()) {
                // Each axiom is indented two spaces under its header and shown through its
                // toString form.
                out.println("  " + ax);
            }
        }
        // When -o is absent this closes System.out, which is safe only because nothing is printed
        // afterwards.
        out.close();
    }
}
