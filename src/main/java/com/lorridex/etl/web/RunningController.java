/*
 * Lists job instances and stops one by id, delegating both to the inherited jobManager.
 */
package com.lorridex.etl.web;

import org.springframework.stereotype.Controller;
import org.springframework.ui.Model;
import org.springframework.web.bind.annotation.PathVariable;
import org.springframework.web.bind.annotation.RequestMapping;

@Controller
@RequestMapping("running")
public class RunningController extends BaseController {

    @RequestMapping("/running")
    public String running(Model model) {
        model.addAttribute("instances", jobManager.getJobInstances());
        return "running";
    }

    @RequestMapping("stop/{id}")
    public String stop(@PathVariable String id) {
        jobManager.stopJob(id);
        // Redirects to the listing's full path, class prefix plus method path, so the page reloads
        // after the stop request.
        return "redirect:/running/running";
    }
}
