/*
 * Holds everything gathered from one filled-in form: text values, images, signatures and question
 * results keyed by field, plus the callback to report to. Instances come only from Builder, whose
 * setters can be chained in any order before build.
 */
package evlaria.actions

import evlaria.models.QuestionResult
import evlaria.models.configuration.forms.Form
import evlaria.models.configuration.forms.FormField

class FormData private constructor(
    val form: Form,
    val values: Map<FormField, String>,
    val images: Map<FormField, Collection<ImageContentResolver>>,
    val signatures: Map<FormField, FormFieldImageProvider>,
    val questionResults: ArrayList<QuestionResult>,
    val callback: FormSubmitterCallback
) {

    /**
     * A field present in more than one map is counted once, since this is a set union.
     */
    val submittedFields: Set<FormField> = values.keys + images.keys + signatures.keys

    class Builder(private val form: Form, private val callback: FormSubmitterCallback) {

        private var values: Map<FormField, String> = emptyMap()
        private var images: Map<FormField, Collection<ImageContentResolver>> = emptyMap()
        private var signatures: Map<FormField, FormFieldImageProvider> = emptyMap()
        private var questionResults: ArrayList<QuestionResult> = ArrayList(0)

        /**
         * Each setter replaces the previous value rather than merging, and keeps the caller's
         * reference without copying.
         */
        fun values(values: Map<FormField, String>): Builder {
            this.values = values
            return this
        }

        fun images(images: Map<FormField, Collection<ImageContentResolver>>): Builder {
            this.images = images
            return this
        }

        fun signatures(signatures: Map<FormField, FormFieldImageProvider>): Builder {
            this.signatures = signatures
            return this
        }

        fun questionResults(questionsResults: ArrayList<QuestionResult>): Builder {
            this.questionResults = questionsResults
            return this
        }

        /**
         * Any part never set stays empty.
         */
        fun build(): FormData {
            return FormData(this.form, this.values, this.images, this.signatures, this.questionResults, this.callback)
        }
    }
}
